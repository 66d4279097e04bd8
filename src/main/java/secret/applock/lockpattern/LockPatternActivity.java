/*
 * One activity either creates or checks a pattern, chosen once in onCreate from the intent action.
 * PatternView collects the touched dots in order, and when the finger lifts it passes a string
 * such as "0-4-8" and the dot count to onPatternDrawn. That method runs the create steps (first
 * draw, confirm, restart on mismatch) or compares the draw's hash with the stored one. Every
 * attempt ends with the view cleared, so the next draw starts empty.
 */
package secret.applock.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

import java.security.MessageDigest;
import java.util.ArrayList;

import calculator.applock.MyAppLockService;

/**
 * Pattern screen of the app lock. ACTION_CREATE_PATTERN: draw a pattern of at least 4 dots twice;
 * it is stored (as a SHA-1 of the dot sequence) and returned in EXTRA_PATTERN. ACTION_COMPARE_PATTERN:
 * the stored pattern lets the guarded package (extra MyAppLockService.EXTRA_PACKAGE) through.
 */
public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "secret.applock.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "secret.applock.lockpattern.compare_pattern";
    public static final String EXTRA_PATTERN = "secret.applock.lockpattern.pattern";
    /**
     * Key in the default shared preferences for the hex SHA-1 of the pattern; create mode writes
     * it and compare mode reads it.
     */
    static final String PREF_PATTERN = "lockPattern";
    static final int MIN_DOTS = 4;

    SharedPreferences prefs;
    TextView infoText;
    PatternView patternView;
    boolean creating;
    /**
     * The first valid draw in create mode; it stays null until one is made and goes back to null
     * on a mismatch, so the user starts over.
     */
    String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        creating = ACTION_CREATE_PATTERN.equals(getIntent().getAction());
        infoText = (TextView) findViewById(R.id.tvPatternInfo);
        infoText.setText(creating ? "Draw an unlock pattern" : "Draw your pattern");
        if (!creating) {
            // Only the compare screen uses the background image; createFromPath gives null when
            // the file is missing, which keeps the layout's own background.
            Drawable background = Drawable.createFromPath(getFilesDir() + "/lock_bg.jpg");
            if (background != null) {
                findViewById(R.id.patternRoot).setBackground(background);
            }
        }
        patternView = new PatternView(this);
        ((FrameLayout) findViewById(R.id.patternFrame)).addView(patternView);
    }

    @Override
    public void onBackPressed() {
        // A lock screen goes home on Back, so the guarded app stays hidden.
        if (!creating && getIntent().getStringExtra(MyAppLockService.EXTRA_PACKAGE) != null) {
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // The default Back handling then finishes this screen, so it is not left on top when the
        // user comes back.
        super.onBackPressed();
    }

    void onPatternDrawn(String pattern, int dots) {
        if (creating) {
            // Short patterns are rejected before they are remembered, so neither the first nor the
            // confirming draw can be under four dots; "0-1-2" only shows the retry text.
            if (dots < MIN_DOTS) {
                infoText.setText("Connect at least " + MIN_DOTS + " dots, try again");
            } else if (firstPattern == null) {
                firstPattern = pattern;
                infoText.setText("Draw the pattern again to confirm");
            } else if (firstPattern.equals(pattern)) {
                // commit writes synchronously, so the hash is stored before the result goes back
                // to the caller.
                prefs.edit().putString(PREF_PATTERN, hash(pattern)).commit();
                // The caller gets the plain dot sequence as a char array; only its hash is kept in
                // preferences.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern.toCharArray()));
                finish();
            } else {
                firstPattern = null;
                infoText.setText("Patterns did not match, draw an unlock pattern");
            }
        } else if (hash(pattern).equals(prefs.getString(PREF_PATTERN, null))) {
            String pkg = getIntent().getStringExtra(MyAppLockService.EXTRA_PACKAGE);
            if (pkg != null) {
                // Lets the guarded package open past the lock; with no package the caller only
                // receives RESULT_OK.
                MyAppLockService.letThrough(pkg);
            }
            setResult(RESULT_OK);
            finish();
        } else {
            infoText.setText("Wrong pattern, try again");
        }
        // Runs after every attempt, including one that has just called finish, so a failed pattern
        // does not stay drawn.
        patternView.clear();
    }

    /**
     * Produces 40 lowercase hex characters, two per SHA-1 byte, from the UTF-8 bytes of the
     * "0-4-8" form. Java requires both SHA-1 and UTF-8 to exist, so the catch only rethrows.
     */
    static String hash(String pattern) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(pattern.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 3x3 grid of dots; a drag joins dots, and lifting the finger reports them ("0-4-8..."). */
    class PatternView extends View {
        /**
         * Dot indexes 0 to 8 in drag order, row by row (0 is top left, 8 is bottom right), each at
         * most once.
         */
        final ArrayList<Integer> cells = new ArrayList<Integer>();
        final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float touchX, touchY;

        PatternView(Context context) {
            super(context);
            dotPaint.setColor(Color.WHITE);
            linePaint.setColor(Color.CYAN);
            linePaint.setStrokeWidth(12);
        }

        float cellSize() {
            // The side is a third of the shorter view side, so the grid stays square.
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        float centerX(int cell) {
            // The offset centres the square grid in the view. For 900 by 1200: the cell is 300,
            // the x offset is 0, and cell 4 sits at x 450; centerY adds (1200 - 900) / 2 = 150,
            // which puts cell 4 at y 600.
            return (getWidth() - 3 * cellSize()) / 2 + (cell % 3 + 0.5f) * cellSize();
        }

        float centerY(int cell) {
            return (getHeight() - 3 * cellSize()) / 2 + (cell / 3 + 0.5f) * cellSize();
        }

        void clear() {
            cells.clear();
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A new touch drops any earlier partial pattern.
                cells.clear();
            }
            // A dot joins when the finger comes within a third of a cell from its centre; 300 px
            // cells give a 100 px radius.
            float radius = cellSize() / 3;
            for (int cell = 0; cell < 9; cell++) {
                // Only dots the finger passes near are added, each once; a dot jumped over between
                // two others is not filled in.
                if (!cells.contains(cell) && Math.hypot(touchX - centerX(cell), touchY - centerY(cell)) < radius) {
                    cells.add(cell);
                }
            }
            // Lifting the finger with no dot joined reports nothing.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !cells.isEmpty()) {
                StringBuilder pattern = new StringBuilder();
                for (int cell : cells) {
                    pattern.append(pattern.length() == 0 ? "" : "-").append(cell);
                }
                onPatternDrawn(pattern.toString(), cells.size());
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws lines between consecutive dots in drag order, beneath the dots drawn next.
            for (int i = 1; i < cells.size(); i++) {
                canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)),
                        centerX(cells.get(i)), centerY(cells.get(i)), linePaint);
            }
            for (int cell = 0; cell < 9; cell++) {
                dotPaint.setColor(cells.contains(cell) ? Color.CYAN : Color.WHITE);
                canvas.drawCircle(centerX(cell), centerY(cell), cellSize() / 8, dotPaint);
            }
        }
    }
}
