/*
 * Checked exception SMTPClient throws when the server rejects a sender or recipient.
 */
package ru.vellabex.utils.lightsmtp;

public class SMTPIncorrectData extends Exception
{
    public SMTPIncorrectData()
    {
    }

    public SMTPIncorrectData(String msg)
    {
        super(msg);
    }
}
