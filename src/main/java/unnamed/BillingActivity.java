/*
 * Sells three packs through the Google Play in-app billing service. A purchase request first
 * checks that the billing service resolves, stores its request code and binds; BillingConnection
 * then launches that purchase once connected, or the purchase launches at once if the service is
 * already bound. launchPurchase asks the service for a buy intent and then does one of three
 * things: grants a pack that is already owned, shows an error text from openSecuredItem, or starts
 * the purchase screen, whose result comes back in onActivityResult and grants the pack. Request
 * codes 25080, 25081 and 25082 stand for security, notes and ifile through every step. The binding
 * is dropped on every pause.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

import java.util.List;

import org.json.JSONObject;

/**
 * Launches the Google Play in-app billing flow for the security, notes and ifile packs.
 */
public class BillingActivity extends SettingsActivity {

    /**
     * Null until the service connects, and null again after a pause or disconnect. The purchase
     * methods use null to decide whether to bind first.
     */
    BillingServiceInterface mService;
    final ServiceConnection mServiceConn = new BillingConnection();
	int pendingRequest = 0; // request code to launch once the service is connected (25080 security, 25081 notes, 25082 ifile)

    /**
     * Connection to the Google Play billing service.
     * Launches the pending purchase once connected.
     */
	class BillingConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = BillingServiceInterface.Stub.asInterface(service);
			// Only the code stored by onSettingSelected is launched. It is cleared afterwards, so
			// a later reconnect starts no purchase.
			if (pendingRequest == 25080) launchSecurityPurchase();
			else if (pendingRequest == 25081)
				launchNotesPurchase();
			else if (pendingRequest == 25082)
				launchIFilePurchase();
			pendingRequest = 0;
		}
	}

    /**
     * Binds the billing service if Google Play provides it and remembers the purchase to launch.
     * @param requestcode
     */
	private void onSettingSelected(int requestcode) {
        //check google play
        ResolveInfo play = findBillingService(this);

        // When no billing service resolves, nothing is bound and the pending code is left
        // unchanged.
        if(play == null) {
            Toast.makeText(this,"Service is not available at this time.",Toast.LENGTH_SHORT).show();
        }
        else
        {
            pendingRequest = requestcode;
            Intent serviceIntent = new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package makes the bind intent explicit to the Play Store app rather than
            // to any app that answers this action.
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
	}

    /**
     * Check if any billing service is on the system.
     * @param context
     * @return null if service not exist on the system
     */
    public static ResolveInfo findBillingService(Context context)
    {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("com.android.vending.billing.InAppBillingService.BIND"), 0);

        Log.d("meobudebug","billing service count: " + services);
        // Only reports whether some service answers the action; the first match is returned, but
        // bindService targets the Play Store package.
        if(services.size() > 0)
        {
            ResolveInfo play = services.get(0);
            return  play;
        }
        else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	/**
	 * Unbind service immediately
	 */
	private void closeWithAnimation() {
		// Only a connected service is unbound, and mService is cleared so the next purchase binds
		// again.
		if (mService != null) {
			unbindService(mServiceConn);
			mService = null;
		}
    }

	@Override
	protected void onPause() {
		super.onPause();
		closeWithAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void purchaseSecurityPackage() {
        // Binds first when not connected, and BillingConnection launches the purchase afterwards;
        // the notes and ifile methods below follow the same path.
        if (mService == null) onSettingSelected(25080);
        else launchSecurityPurchase();
	}

	@Override
	protected void purchaseNotesPackage() {
        if (mService == null) onSettingSelected(25081);
        else launchNotesPurchase();
	}

	@Override
	protected void purchaseIFilePackage() {
        if (mService == null) onSettingSelected(25082);
        else launchIFilePurchase();
	}

	/**
	 * Connect google play to purchase a item
	 */
    private void launchNotesPurchase() {
		// use InAppBilling from google play
		launchPurchase("com.jalletor.timelockphotos.android.package_notes", 25081, "notes");
    }

    private void launchSecurityPurchase() {

		launchPurchase("package_security", 25080, "security");
    }

    private void launchIFilePurchase() {
		launchPurchase("com.jalletor.timelockphotos.android.package_ifile", 25082, "ifile");
    }

	/**
	 * Connect google play services to purchase a user click on lock options
	 * @param skuId
	 * @param requestCode
	 * @param from
	 */
	private void launchPurchase(String skuId,int requestCode,String from) {
        Log. d("meobudebug", "productId: " + skuId);
		try {
			// launch by call GetBuyIntent
			Bundle buyintent = mService.getBuyIntent(3, getPackageName(),
					skuId, "inapp", CryptoUtils.sha256Hex("meobu"+requestCode+from+skuId));
			int response = getResponseCode(buyintent);
			// 7: item already owned
			if (response == 7) {
                Log.d("meobudebug","Already bought!");
                // An owned pack is granted locally and its settings segment redrawn, with no
                // purchase screen shown.
                grantPurchase(requestCode);
                if(requestCode == 25080) {
                    refreshSecuritySegment();
                }
                else if (requestCode == 25081) {
                    refreshNotesSegment();
                }
                else if (requestCode == 25082) {
                    refreshIFileSegment();
                }

			}
            // anything other than 0 (OK) is shown as an error
			else if (response != 0)
				Toast.makeText(
						this,
						"Unable to buy item, Error response: "
								+ openSecuredItem(response), Toast.LENGTH_SHORT).show();
            // waiting for google play return code
			else {
				// The pending intent opens the purchase screen, and its result returns to
				// onActivityResult under the same request code.
				PendingIntent pendingIntent = buyintent
						.getParcelable("BUY_INTENT");
				startIntentSenderForResult(pendingIntent.getIntentSender(),
						requestCode, new Intent(), Integer.valueOf(0),
						Integer.valueOf(0), Integer.valueOf(0));
			}

		} catch (RemoteException e) {
			// Failures here are only printed, so a failed launch shows the user no message.
			e.printStackTrace();
			e.toString();

		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			e.toString();
		}
	}

	/**
	 * Unlock the purchased pack
	 * @param requestCode
	 */
	private void grantPurchase(int requestCode) {
        TimeLockApplication tla =  (TimeLockApplication)this.getApplication();
        // Security also shows the folders with ids Integer.MAX_VALUE and 2147483642, and notes
        // shows 2147483646; ifile only records the purchase.
        if(requestCode == 25080) {
            tla.purchaseSecurityPack();
            tla.setFolderShown(Integer.MAX_VALUE, true);
            tla.setFolderShown(2147483642, true);
        }
        else if (requestCode == 25081) {
            tla.purchaseNotePack();
            tla.setFolderShown(2147483646,true);
        }
        else if (requestCode == 25082) {
            tla.purchaseIfilePack();
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results and other request codes are handled only by the superclass call above.
		if ((requestCode == 25080 || requestCode == 25081 || requestCode == 25082) && resultCode == RESULT_OK)
		{
            String errorString = null;
            try {
                // Parsing the purchase data is the only check made here. Missing or malformed
                // INAPP_PURCHASE_DATA, or data lacking productId or developerPayload, throws and
                // shows the error dialog instead of granting the pack.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                Log.d("meobudebug","onActivityResult   responseCode:"+responseCode+"   purchaseData:"+purchaseData+"   dataSignature:"+dataSignature);

                JSONObject o = new JSONObject(purchaseData);
                String sku = o.getString("productId");
                String developerPayload = o.getString("developerPayload");
                Log.d("meobudebug","onActivityResult[OK]   productId:"+sku+"   developerPayload:"+developerPayload);
            }
            catch (Exception e) {
                e.printStackTrace();
                errorString = e.toString();
            }
            if(errorString != null)
            {
                new AlertDialog.Builder(this)
                .setMessage("Purchase not complete. " + errorString)
                .setNeutralButton(R.string.btn_ok1, null)
                .create().show();
            }
            else {
                Toast.makeText(this,"Purchase success",Toast.LENGTH_SHORT).show();
                // The pack is granted by request code, not by the parsed productId.
                grantPurchase(requestCode);
            }
		}
    }

	/**
	 * Google play response code
	 * @param buyintent
	 * @return the response code, 0 if missing
	 */
	private int getResponseCode(Bundle buyintent) {
        // The service may store the code as an Integer or a Long, and both are narrowed to int. A
        // missing code counts as 0 (OK), and any other type throws, which launchPurchase catches.
        Object responseCodeObject = buyintent.get("RESPONSE_CODE");
        int response;
        if (responseCodeObject == null) {
            response = 0;
        } else if (responseCodeObject instanceof Integer) {
            response = ((Integer)responseCodeObject).intValue();
        } else if (responseCodeObject instanceof Long) {
            response = (int)((Long)responseCodeObject).longValue();
        } else {
            Log.d("meobudebug", "Unexpected type for bundle response code. " + responseCodeObject.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCodeObject.getClass().getName());
        }
		return response;
	}

	/**
	 * Static error string for debugging
	 * @param code
	 * @return
	 */
	public static String openSecuredItem(int code) {
		String errorString;
		// The array index equals the billing response code, from 0 through 8.
		String[] responseCodes = new String[] {"0:OK","1:User Canceled","2:Unknown","3:Billing Unavailable","4:Item unavailable","5:Developer Error","6:Error","7:Item Already Owned","8:Item not owned" };
		String[] iabCodes = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt".split("/");
		// Helper codes run downward from -1000, and index = -1000 - code, so -1003 maps to entry
		// 3, the signature verification text. Codes below -1010 fall outside the table and get the
		// unknown helper text.
		if(code <= -1000){
			int index = -1000 - code;
			if (index >= 0 && index < iabCodes.length)
				errorString = iabCodes[index];
			else
				errorString = String.valueOf(code) + ":Unknown IAB Helper Error";
		}else if (code < 0 || code >= responseCodes.length){
			 errorString = String.valueOf(code) + ":Unknown";
		}else
			errorString = responseCodes[code];
		return errorString;
	}

}
