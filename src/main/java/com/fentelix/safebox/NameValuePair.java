/*
 * Holds one string tag and value, both empty by default, as a form field for Util.http_post.
 */
package com.fentelix.safebox;

public class NameValuePair {
    public String tag="";
    public String value="";

    public  NameValuePair(String tag,String value){
        this.tag=tag; this.value=value;
    }
}
