package com.jalletor.timelockphotos;

import unnamed.PhotoPagerAdapter;
import unnamed.PhotoViewActivity;

/**
 * The viewer screen: pages through one folder's photos, GIFs and videos. Started with the folder
 * id in "folder" and the start page in EXTRA_POSITION.
 */
public class ViewActivity extends PhotoPagerAdapter {

	public static final String EXTRA_POSITION = PhotoViewActivity.indexKey;
}
