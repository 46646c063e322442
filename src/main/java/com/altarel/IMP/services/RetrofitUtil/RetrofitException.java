/*
 * Unchecked exception carrying a message and an integer status code, which is 0 when the
 * one-argument constructor is used.
 */
package com.altarel.IMP.services.RetrofitUtil;

public class RetrofitException extends RuntimeException
{
    public final int statusCode;

    public RetrofitException(String detailMessage)
    {
        super(detailMessage);
        this.statusCode = 0;
    }

    public RetrofitException(String detailMessage, int statusCode)
    {
        super(detailMessage);
        this.statusCode = statusCode;
    }
}
