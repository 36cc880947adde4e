/*
 * Holds a status, a message, an adtime string and a list of name, link and code entries, all empty
 * by default.
 */
package com.dorrinia.video;

import java.util.ArrayList;

public class VideoItem {
    public String status = "", message = "", adtime = "";
    public ArrayList<Content> content = new ArrayList<>();

    public class Content {
        public String name = "", link = "", code = "";
    }
}
