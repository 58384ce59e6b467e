/*
 * IOException subtype for server replies that break the expected SMTP exchange.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.IOException;

public class SMTPProtocolError extends IOException
{
    public SMTPProtocolError()
    {
    }

    public SMTPProtocolError(String msg)
    {
        super(msg);
    }
}
