/*
 * Checked exception for billing errors, with an optional detail message.
 */
package com.zalridex.billing.error;

/**
 * Billing exception.
 */
public final class BillingException extends Exception
{
    public BillingException(final String error)
    {
        super(error);
    }

    /**
     * Leaves the message null.
     */
    public BillingException()
    {
    }
}
