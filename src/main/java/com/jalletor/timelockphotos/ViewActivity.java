/*
 * Adds only the start-page key, set to PhotoViewActivity.indexKey so that callers and the base
 * viewer read the same extra; all paging comes from GifViewActivity.
 */
package com.jalletor.timelockphotos;

import unnamed.GifViewActivity;
import unnamed.PhotoViewActivity;

/**
 * The viewer screen: pages through one folder's photos, GIFs and videos. Started with the folder
 * id in "folder" and the start page in EXTRA_POSITION.
 */
public class ViewActivity extends GifViewActivity {

	public static final String EXTRA_POSITION = PhotoViewActivity.indexKey;
}
