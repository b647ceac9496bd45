/*
 * Maps a configured mail type string to a new plugin instance that has not been loaded yet. Both
 * EWS keys return an EwsPull, and any other string returns null.
 */
package se.zalrodex.gespagemobile.fetchmail.plugin;

public class FetchMailHolder {
    
    public FetchMailInterface getMailPlugin(String pluginToLoad){
        FetchMailInterface mailInterface = null;
        // A null type throws NullPointerException from the string switch, so the caller's null
        // check covers only unknown strings.
        switch(pluginToLoad){
            case "POP3":
                mailInterface = new Pop3Pull();
                break;                
            case "IMAP_PUCH":
                mailInterface = new ImapPush();
                break;
            case "IMAP_PULL":
                mailInterface = new ImapPull();
                break;
            case "EWS365_PULL":
                mailInterface = new EwsPull();
                break;
            case "EWS_PULL":
                mailInterface = new EwsPull();
                break;  
        }
        
        return mailInterface;
    }
}
