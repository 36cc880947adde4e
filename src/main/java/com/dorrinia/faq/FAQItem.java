/*
 * Gson target for the FAQ response: a status string and a list of title/answer entries.
 */
package com.dorrinia.faq;

import java.util.ArrayList;

public class FAQItem
{
    public String status;
    public ArrayList<Content> content;

    public class Content
    {
        public String title;
        public String answer;
    }
}
