/*
 * Serializable holder for two lists, ad pictures and hot categories, with only getters and
 * setters. The fixed serialVersionUID keeps earlier serialized copies readable as long as the
 * fields stay compatible.
 */
package com.alritec.xfriend;

import com.alritec.xfriend.entity.AdPic;
import com.alritec.xfriend.entity.HotCategory;

import java.io.Serializable;
import java.util.List;

class IndexData implements Serializable {

	private static final long serialVersionUID = -5164339276505452475L;

	private List<AdPic> adPics;
	
	private List<HotCategory> hotCategories;

	public List<AdPic> getAdPics() {
		return adPics;
	}

	public void setAdPics(List<AdPic> adPics) {
		this.adPics = adPics;
	}

	public List<HotCategory> getHotCategories() {
		return hotCategories;
	}

	public void setHotCategories(List<HotCategory> hotCategories) {
		this.hotCategories = hotCategories;
	}
	
}
