/*
 * Receiver for sent SMTP commands and received reply lines, given as text or format arguments.
 */
package ru.vellabex.utils.lightsmtp;

public interface SMTPTracer
{
    public void traceSend(String pData);

    public void traceSend(String pFormat, Object... pArgs);

    public void traceReceive(String pData);

    public void traceReceive(String pFormat, Object... pArgs);
}
