package com.ixtenix.engine.animation;

import com.ixtenix.talkingfriends.addon.AddOn;

import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * The frames of one enabled add-on laid over a host animation. Add-on frames live beside the host's
 * in animations/&lt;host dir&gt;/&lt;add-on id&gt;/, and the host hands over every directory it loads
 * and every range of images it adds, so element i of this animation goes with element i of the
 * host. Where the add-on has fewer frames than the host directory, the missing ones are empty (no
 * image drawn).
 */
public class AuxAddOnAnimation extends AnimatingThread {

	private final AddOn addOn;

	/** Images the host added with its last loadImageDir; set by the host before it calls ours. */
	public int nImagesToLoad;

	public AuxAddOnAnimation(AddOn addOn) {
		super();
		this.addOn = addOn;
		// Passed on to every element in addImages, so the add-on draws at its own layer over the
		// host.
		z = addOn.getZ();
		// Add-on images made for another screen height are scaled to the current one.
		actualHeight = addOn.getOldHeight();
	}

	/**
	 * An add-on has no add-ons of its own.
	 */
	@Override
	protected void setupAddOns() {
	}

	/**
	 * Loads exactly nImagesToLoad names: the add-on's frames for the host directory in order,
	 * cut or padded with empty entries to the host's count.
	 */
	@Override
	public AnimatingThread loadImageDir(String dirName, FilenameFilter fileFilter) {
		if (dirName == null || addOn == null) {
			return this;
		}
		int before = images.size();
		super.loadImageDir(dirName + "/" + addOn.getId(), fileFilter);
		// Copied out before the clear below, since subList is a view of images.
		List<String> added = new ArrayList<String>(images.subList(before, images.size()));
		images.subList(before, images.size()).clear();
		// Nulls keep index i in step with the host: 3 add-on frames against 5 host frames give 3
		// names and 2 empty entries.
		for (int i = 0; i < nImagesToLoad; i++) {
			images.add(i < added.size() ? added.get(i) : null);
		}
		return this;
	}

	/**
	 * The add-on's element for the host's element index.
	 */
	public AnimationElt getElt(int eltIndex) {
		// Same index as the host's element; only the list's own bounds check applies.
		return elts.get(eltIndex);
	}

	@Override
	protected AnimatingThread addImages(int firstIdx, int lastIdx) {
		int before = elts.size();
		super.addImages(firstIdx, lastIdx);
		for (int i = before; i < elts.size(); i++) {
			// Only the elements just added are touched; earlier ones already have z.
			elts.get(i).z = z;
		}
		return this;
	}
}
