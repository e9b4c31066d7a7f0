/*
 * Holds one ad's id, type, source and HTML together with an optional AdBridgeListener, and relays
 * page and device events to that listener. Each forwarding method first checks for a null
 * listener, so events that arrive before setListener is called are dropped, and dispatchCommand
 * then returns false. The holder and listener are set through protected setters, so only code in
 * this package or a subclass can attach them. injectScript works on an HtmlObject in place,
 * putting a script block at the first head tag of its source.
 */
package com.galvovik.advantage.bridge;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.ToolBox;
import com.galvovik.advantage.models.AudioInfo;
import com.galvovik.advantage.models.HtmlObject;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.VisibilityResult;
import com.galvovik.advantage.util.Enum;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdBridge {

    /**
     * Set once by the constructor and only handed back by getAdvantage.
     */
    private ToolBox advantage;

    private BridgeHolder holder = null;

    private String id = null;
    private String type = null;
    private String error = null;
    private String source = null;
    private String html = null;
    private AdBridgeListener listener = null;

    /**
     * Protected, so bridges are built inside this package or by subclasses; no argument is checked
     * for null.
     */
    protected AdBridge(ToolBox advantage, String id, String type, String source, String html) {
        this.id = id;
        this.type = type;
        this.source = source;
        this.html = html;
        this.advantage = advantage;
    }

    public ToolBox getAdvantage(){
        return this.advantage;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    protected String getHtml() {
        return html;
    }

    public String getError() {
        return error;
    }

    public BridgeHolder getHolder() {
        return holder;
    }

    protected void setHolder(BridgeHolder holderOfBridge) {
        holder = holderOfBridge;
    }

    public AdBridgeListener getListener() {
        return listener;
    }

    protected void setListener(AdBridgeListener listener) {
        this.listener = listener;
    }

    /**
     * Called once the ad page has loaded: the listener sends the page its start-up values.
     */
    public void init() {
        if (listener != null) {
            listener.init();
        }
    }

    // forwards the command to the listener, false when there is none
    public boolean dispatchCommand(String commandName, HashMap<String, String> args) {

        if (listener != null) {
            return listener.dispatchCommand(commandName, args);
        } else {
            return false;
        }
    }

    public void onStateChanged(Enum.States state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }


    public void onSizeChanged(Size size) {
        if (listener != null) {
            listener.onSizeChanged(size);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (listener != null) {
            listener.onConfigurationChanged(newConfig);
        }
    }


    public void onActivityStateChanged(Advantage.ActivityState activityState) {
        if (listener != null) {
            listener.onActivityStateChanged(activityState);
        }
    }


    public void onVisibilityChanged(boolean visible) {
        if (listener != null) {
            listener.onVisibilityChanged(visible);
        }
    }


    /**
     * A null result is dropped here as well as a missing listener, so listeners never receive a
     * null VisibilityResult.
     */
    public void onVisibilityChanged(VisibilityResult visibilityResult) {
        if (listener != null && visibilityResult != null) {
            listener.onVisibilityChanged(visibilityResult);
        }
    }

    /**
     * Same double null guard as the VisibilityResult overload, so onAudioChanged never gets a null
     * AudioInfo.
     */
    public void onAudioChanged(AudioInfo audioInfo) {
        if (listener != null && audioInfo != null) {
            listener.onAudioChanged(audioInfo);
        }
    }



    public void injectLoadingScript(HtmlObject htmlObj){
        Log.i( "injecting loading script...");
    }

    /**
     * Does nothing when scriptSource is null or empty. The built block begins with its own "<head>
     * ", so when it replaces the matched tag the page still has an opening head tag, now followed
     * at once by the script.
     */
    protected void injectScript(HtmlObject htmlObj, String scriptSource) {
        if (!TextUtils.isEmpty(scriptSource)) {
            StringBuilder injectionScript = new StringBuilder();
            injectionScript.append("<head> ");
            injectionScript.append("<script type=\"text/javascript\"  charset=\"UTF-8\"> ");
            injectionScript.append(scriptSource);
            injectionScript.append("</script> ");

            // Spaces are allowed around the word, so "<head>", "< head >" and "<head  >" all
            // match. A tag with attributes, such as "<head lang=x>", or an upper-case "<HEAD>"
            // does not match and falls to the prepend branch.
            Matcher matcher = Pattern.compile("<( )*head( )*>").matcher(htmlObj.getSource());
            if (matcher.find()) {
                // replaceFirst reads its first argument as a regex; the matched text is only angle
                // brackets, spaces and letters, so it matches itself literally. quoteReplacement
                // stops any "$" or backslash in the script from being read as a group reference.
                htmlObj
                        .setSource(htmlObj.getSource().replaceFirst(matcher.group(), Matcher.quoteReplacement(injectionScript.toString())));
            } else {
                // With no matching tag, the whole block, opening head tag included, goes before
                // the entire source.
                htmlObj.setSource(injectionScript.toString() + htmlObj.getSource());
            }
        }
    }

}
