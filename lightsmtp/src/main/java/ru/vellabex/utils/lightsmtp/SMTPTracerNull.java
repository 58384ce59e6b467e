/*
 * Single shared tracer that ignores everything; SMTPClient falls back to it whenever no tracer is
 * given, so it never checks its tracer for null.
 */
package ru.vellabex.utils.lightsmtp;

public class SMTPTracerNull implements SMTPTracer
{
    private static final SMTPTracerNull stTracer = new SMTPTracerNull();

    private SMTPTracerNull()
    {
    }

    public static SMTPTracerNull getInstance()
    {
        return stTracer;
    }

    @Override
    public void traceSend(String pData)
    {

    }

    @Override
    public void traceSend(String pFormat, Object... pArgs)
    {

    }

    @Override
    public void traceReceive(String pData)
    {

    }

    @Override
    public void traceReceive(String pData, Object... pArgs)
    {

    }
}
