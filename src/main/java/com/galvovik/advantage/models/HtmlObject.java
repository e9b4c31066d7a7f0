/*
 * Mutable carrier for a page's error text, source, url and a noCampaign flag.
 * AdBridge.injectScript reads and rewrites its source.
 */
package com.galvovik.advantage.models;

public class HtmlObject {

    private String error = "";
    private String source = "";
    private String url = "";
    private boolean noCampaign = false;

    /**
     * Every string stays "" and the flag stays false.
     */
    public HtmlObject() {}

    /**
     * Unlike the empty form, this one stores nulls exactly as given.
     */
    public HtmlObject(String error, String source, String url, boolean noCampaign) {
        this.error = error;
        this.source = source;
        this.url = url;
        this.noCampaign = noCampaign;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return this.error;
    }

    public void setSource(String source){
        this.source = source;
    }

    public String getSource() {
        return this.source;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setNoCampaign(boolean noCampaign){
        this.noCampaign = noCampaign;
    }

    public boolean getNoCampaign(){
        return this.noCampaign;
    }
}
