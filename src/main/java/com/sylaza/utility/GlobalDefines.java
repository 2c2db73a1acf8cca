/*
 * Build-wide feature switches held as static final booleans, plus an enum naming the lifecycle
 * stages a now-playing screen passes through.
 */
package com.sylaza.utility;

public class GlobalDefines {
    public final static boolean _ISIWONDER_              = true ;
    
    public final static boolean _ISLOG_ENABLED_          = false ;
    
    public final static boolean _ADMOB_                  = true ;

    public final static boolean _LICENSING_			     = false;

    public final static boolean _FEATUREDLIST_			 = true;
    
    public static enum NOWPLAYING_STATE{
    	ON_CREATE,
    	ON_START,
    	ON_RESUME,
    	ON_PAUSE,
    	ON_STOP,
    	ON_DESTROY    	
    }
}
