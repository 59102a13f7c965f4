/*
 * Runtime exception that carries a serial number, error code, message, cause text and suggested
 * action, and renders them all as one text block. Most constructors stamp a fresh serial from
 * getNewSn, while the five-argument one takes the serial from the caller. The wrapped Throwable
 * lives in its own field: getCause returns it, and setCause also turns it into a summary in the
 * cause text. getMessage returns toString, and both printStackTrace overloads print that text
 * followed by the wrapped cause's trace.
 */
package com.dratanix.ecp.commons.helper;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * 运行异常
 */
public class BaseRuntimeException extends java.lang.RuntimeException implements
        Cloneable {

    /** serial */
    private static final long serialVersionUID = 5652912432320546922L;

    /**
     * Builds the serial as the current time in hex, a dash, then the hex DJB hash of a random UUID
     * string. For example, a clock value of 255 ms gives the prefix "ff". The hash part makes
     * serials created in the same millisecond differ.
     */
    protected static String getNewSn() {
        UUID uid = UUID.randomUUID();
        long hash = toDJBHash(uid.toString());
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(50);
        sb.append(Long.toHexString(now));
        sb.append("-");
        sb.append(Long.toHexString(hash));
        return sb.toString();
    }

    /**
     * DJB string hash: start at 5381, then for each char compute hash * 33 + char, so "a" gives
     * 5381 * 33 + 97 = 177670. Long arithmetic wraps silently on long keys, and a negative result
     * prints through Long.toHexString as 16 hex digits.
     */
    protected static long toDJBHash(String key) {
        long hash = 5381;
        for (int i = 0; i < key.length(); i++) {
            hash = ((hash << 5) + hash) + key.charAt(i);
        }
        return hash;
    }

    /**
     * Serial identifying this occurrence. Every constructor sets it, and setErrorSn can replace
     * it.
     */
    protected String errorSn;

    /** 错误码 */
    protected String errorCode;
    /** 错误MSG */
    protected String errorMsg;
    /** 原因 */
    protected String errorCause;

    /** 解决方案 */
    protected String errorAction;

    /**
     * The wrapped throwable is kept here rather than in Throwable's own cause, so getCause and
     * both printStackTrace overloads read this field.
     */
    protected Throwable cause;

    /**
     * 默认没有错误信息的构造方法
     */
    public BaseRuntimeException() {
        this.errorSn = getNewSn();
    }

    /**
     * 含有错误码、错误信息的构造方法
     * 
     * @param code
     * @param msg
     */
    public BaseRuntimeException(String code, String msg) {
        this.errorSn = getNewSn();
        this.errorCode = code;
        this.errorMsg = msg;
    }

    /**
     * 含有错误码、错误信息及导致该异常的异常的构造方法
     * 
     * @param code
     * @param msg
     * @param cause
     */
    public BaseRuntimeException(String code, String msg, String cause) {
        this.errorSn = getNewSn();
        this.errorCode = code;
        this.errorMsg = msg;
        this.errorCause = cause;
    }

    /**
     * Takes the serial from the caller instead of generating one, so a rebuilt exception can keep
     * an existing serial.
     */
    public BaseRuntimeException(String sn, String code, String msg,
            String cause, String action) {
        this.errorSn = sn;
        this.errorCode = code;
        this.errorMsg = msg;
        this.errorCause = cause;
        this.errorAction = action;
    }

    /**
     * 含有错误码、错误信息及导致该异常的异常的构造方法
     * 
     * @param code
     * @param msg
     * @param cause
     */
    public BaseRuntimeException(String code, String msg, Throwable cause) {
        this.errorSn = getNewSn();
        this.errorCode = code;
        this.errorMsg = msg;
        // Goes through setCause, so a non-null throwable also replaces the cause text with its
        // summary.
        this.setCause(cause);
    }

    /**
     * 含有错误码、错误信息及导致该异常的异常的构造方法
     * 
     * @param code
     * @param msg
     * @param cause
     */
    public BaseRuntimeException(String code, String msg, Throwable cause,
            String action) {
        this.errorSn = getNewSn();
        this.errorCode = code;
        this.errorMsg = msg;
        this.setCause(cause);
        this.errorAction = action;
    }

    @Override
    public BaseRuntimeException clone() {
        // The copy gets a new serial from the no-argument constructor and no wrapped throwable;
        // only the code, message, cause text and action are carried over.
        BaseRuntimeException are = new BaseRuntimeException();
        are.errorCode = this.errorCode;
        are.errorMsg = this.errorMsg;
        are.errorCause = this.errorCause;
        are.errorAction = this.errorAction;
        return are;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    /**
     * @return the errorAction
     */
    public String getErrorAction() {
        return errorAction;
    }

    /**
     * 获取原因
     * 
     * @return the errorCause
     */
    public String getErrorCause() {
        return errorCause;
    }

    /**
     * 获取错误码
     * 
     * @return the errorCode
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * 获取错误信息
     * 
     * @return the errorMsg
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * @return the errorSn
     */
    public String getErrorSn() {
        return errorSn;
    }

    @Override
    public String getMessage() {
        // Because this returns toString, anything that prints getMessage shows every field, e.g.
        // "@BaseRuntimeException{ errorSn:..., errorCode:E1, ...".
        return this.toString();
    }

    @Override
    public void printStackTrace(PrintStream s) {
        // Locks the stream so the message and the cause's trace are not interleaved with other
        // writers. This exception's own stack frames are not printed, only its field text and the
        // cause's trace.
        synchronized (s) {
            s.print(this.getMessage());
            if (cause != null) {
                s.println("\n >>>>> ");
                cause.printStackTrace(s);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        synchronized (s) {
            s.print(this.getMessage());
            if (cause != null) {
                s.println("\n >>>>> ");
                cause.printStackTrace(s);
            }
        }
    }

    /**
     * Captures the printStackTrace(PrintWriter) output, meaning the field text plus any cause
     * trace, as a String.
     */
    public String printString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        this.printStackTrace(pw);
        return sw.toString();
    }

    public BaseRuntimeException setCause(Throwable cause) {
        this.cause = cause;

        // A null cause leaves the existing cause text untouched; otherwise the text becomes, e.g.,
        // "@IOException{ message:disk full}".
        if (cause != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("@").append(cause.getClass().getSimpleName()).append("{");
            sb.append(" message:").append(cause.getMessage());
            sb.append("}");
            this.errorCause = sb.toString();
        }

        return this;
    }

    /**
     * @param errorAction the errorAction to set
     */
    public BaseRuntimeException setErrorAction(String errorAction) {
        this.errorAction = errorAction;
        return this;
    }

    /**
     * 设置原因
     * 
     * @param errorCause the errorCause to set
     */
    public BaseRuntimeException setErrorCause(String errorCause) {
        this.errorCause = errorCause;
        return this;
    }

    /**
     * 设置错误码
     * 
     * @param errorCode the errorCode to set
     */
    public BaseRuntimeException setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    /**
     * 设置错误信息
     * 
     * @param errorMsg the errorMsg to set
     */
    public BaseRuntimeException setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    /**
     * @param errorSn the errorSn to set
     */
    public BaseRuntimeException setErrorSn(String errorSn) {
        this.errorSn = errorSn;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Uses the runtime subclass name, and null fields print as "null". Newlines break the
        // block after the code, message and cause lines.
        sb.append("@").append(this.getClass().getSimpleName()).append("{");
        sb.append(" errorSn:").append(errorSn).append(",");
        sb.append(" errorCode:").append(errorCode).append(",");
        sb.append("\n errorMsg:").append(errorMsg).append(",");
        sb.append("\n errorCause:").append(errorCause).append(",");
        sb.append("\n errorAction:").append(errorAction);

        sb.append(" }");
        return sb.toString();
    }

}
