/*
 * Pairs an item uid with the uid of its thumbnail.
 */
package com.telrevia.data;

public class ThumbnailUidInfo{
	
	
	
	
  	
  	public String uid;
  	public String thumbUid;
}
