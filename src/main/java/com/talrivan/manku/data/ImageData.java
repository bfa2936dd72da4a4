/*
 * Supplies a fixed list of image file paths, and a reversed copy of any path list.
 */
package com.talrivan.manku.data;

import android.util.Log;

import java.util.ArrayList;

public class ImageData {
    /**
     * getData clears, refills and returns this one shared list, so an earlier result changes
     * whenever it is called again.
     */
    public static ArrayList<String> imgs=new ArrayList<String>();
    public static ArrayList<String> getData(){
        imgs.clear();
        imgs.add("mnt/sdcard/pic/img1.jpg");
        imgs.add("mnt/sdcard/pic/img2.jpg");
        imgs.add("mnt/sdcard/pic/img3.jpg");
        imgs.add("mnt/sdcard/pic/img4.jpg");
        imgs.add("mnt/sdcard/pic/img5.jpg");
        imgs.add("mnt/sdcard/pic/man2.jpg");
        imgs.add("mnt/sdcard/pic/man3.jpg");
        imgs.add("mnt/sdcard/pic/man4.jpg");
        return imgs;
    }

    /**
     * Builds a new list from last to first, so [a,b,c] gives [c,b,a]. The input list is left as
     * is, and both lists are logged at error level.
     */
    public static ArrayList<String> getReverseData(ArrayList<String> imgs) {
        ArrayList<String> reversedImgs=new ArrayList<String>();
        Log.e("",imgs.toString());
        for(int i=0;i<imgs.size();i++){
            reversedImgs.add(imgs.get(imgs.size()-1-i));
        }
        Log.e("",reversedImgs.toString());
        return reversedImgs;
    }
}
