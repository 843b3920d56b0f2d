/*
 * Holds four float insets, read from a braced string in top,left,bottom,right order and written
 * back in that same order.
 */
package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.utils.Logger;

public final class Padding {

    public float left;
    public float top;
    public float right;
    public float bottom;

	public Padding(String pad) {
		try {
			// "{1,2,3,4}" gives top 1, left 2, bottom 3 and right 4. A null input, a part count
			// other than four, or a number that fails to parse is logged, and all four values are
			// set to 0.
			String[] out = pad.replace("{", "").replace("}", "").split(",");
			if (out.length != 4) throw new Exception();
			left = Float.parseFloat(out[1]);
			top = Float.parseFloat(out[0]);
			right = Float.parseFloat(out[3]);
			bottom = Float.parseFloat(out[2]);
		} catch (Exception e) {
			Logger.TDLogE(this, "error: " + e.getMessage());
			left = 0;
			top = 0;
			right = 0;
			bottom = 0;
		}
	}

    public Padding() {
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
    }

    /**
     * Each value is cast to int, so a top of 1.7 is written as 1.
     */
    public String serialize() {
        return "{" + (int)top + "," + (int)left + "," + (int)bottom + "," + (int)right + "}";
    }


    @Override
    public String toString() {
        return "top: " + top + ", left: " + left + ", bottom: " + bottom + ", right: " + right + "\n";
    }

}
