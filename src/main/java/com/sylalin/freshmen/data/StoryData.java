/*
 * Holds one story in public fields that callers fill directly. The two getters append the image or
 * high_res file name to the uploads folder; a null name gives a url ending in "null", because Java
 * string concatenation writes null that way.
 */
package com.sylalin.freshmen.data;

import java.io.Serializable;

/**
 * One story of the server's reply. It travels between screens as the "story" extra.
 */
public class StoryData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Where the server keeps the story pictures named by "image" and "high_res". */
    private static final String IMAGE_URL = "http://stories.example/admin/uploads/";

    public String _sStoryId;
    public String _sTitle;
    public String _sImage;
    public String _sHighRes;
    public String _sDescription;
    public String _sFanpage;
    public String _sCoverLink;

    public String getStoryImageURL()
    {
        return IMAGE_URL + _sImage;
    }

    public String getLargeStoryImageURL()
    {
        return IMAGE_URL + _sHighRes;
    }
}
