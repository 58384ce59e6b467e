/*
 * Forwards SMTP trace lines to a java.util.logging Logger at one fixed level, prefixing sends and
 * receives separately.
 */
package ru.vellabex.utils.lightsmtp;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SMTPLoggerTrace implements SMTPTracer
{
    /**
     * May be null; every method then discards the trace.
     */
    private final Logger mLogger;
    private final Level  mLevel;
    /**
     * Both prefixes start empty; a null one prints as the text null through concatenation.
     */
    private       String mSendPrefix    = "";
    private       String mReceivePrefix = "";

    public SMTPLoggerTrace(Logger pLogger, Level pLevel)
    {
        mLogger = pLogger;
        mLevel  = pLevel;
    }

    public SMTPLoggerTrace setPrefixes(String pSendPrefix, String pReceivePrefix)
    {
        mSendPrefix = pSendPrefix;
        mReceivePrefix = pReceivePrefix;
        return this;
    }

    @Override
    public void traceSend(String pData)
    {
        // isLoggable is checked first so disabled levels skip the concatenation.
        if (mLogger != null && mLogger.isLoggable(mLevel)) mLogger.log(mLevel, mSendPrefix + pData);
    }

    @Override
    public void traceReceive(String pData)
    {
        if (mLogger != null && mLogger.isLoggable(mLevel)) mLogger.log(mLevel, mReceivePrefix + pData);
    }

    @Override
    public void traceSend(String pFormat, Object... pArgs)
    {
        // String.format runs only when the level is enabled.
        if (mLogger != null && mLogger.isLoggable(mLevel)) mLogger.log(mLevel, mSendPrefix + String.format(pFormat, pArgs));
    }

    @Override
    public void traceReceive(String pFormat, Object... pArgs)
    {
        if (mLogger != null && mLogger.isLoggable(mLevel)) mLogger.log(mLevel, mReceivePrefix + String.format(pFormat, pArgs));
    }
}
