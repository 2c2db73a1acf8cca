package com.sylaza.utility;

public class RadioException extends Exception {
    private static final long serialVersionUID = 1L;

	public RadioException ()
    {
        super();
    }
    
    /**
     * Construct a RadioException with the specified detail message.
     *
     * @param   s   the detail message
     */
    public RadioException (String s)
    {
        super(s);
    }
    
    public static class MunduFormatNotSupportedException extends Exception
    {
        public MunduFormatNotSupportedException ( String s )
        {
            super ( s );
        }
    }
}
