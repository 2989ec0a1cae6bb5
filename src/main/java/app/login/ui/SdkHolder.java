/*
 * Holds settings: Options carries three strings and a Detail with title, subtitle and hint,
 * alongside a Context. The constructors create Options and Detail, so neither starts null; context
 * and the volatile static instance start null.
 */
package app.login.ui;

import android.content.Context;

public class SdkHolder {
    
    public static class Options {
        public static class Detail {
            public String title;
            
            public String subtitle;
            
            public String hint;
        }
        
        public Detail detail;
        
        public Options() {
            this.detail = new Detail();
        }
        
        public String primary;
        
        public String secondary;
        
        public String tertiary;
    }
    
    public volatile static SdkHolder instance;
    public Options options;
    public Context context;
    
    public SdkHolder() {
        this.options = new Options();
    }
}
