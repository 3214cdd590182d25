/*
 * Carries the state of one operation run. The operation is fixed when the record is created. The
 * parameters, session, request and final exception are set afterwards through the setters and read
 * back from the same object.
 */
package com.solravio.core.execution;

import com.solravio.core.DatabaseSession;
import com.solravio.core.Operation;
import com.solravio.core.RequestParams;

import javax.servlet.http.HttpServletRequest;

/**
 * One run of an operation: its parameters, session, request and the exception it ended with.
 */
public class ExecutionRecord {
    /**
     * Only the operation is set by the constructor; the other fields stay null until their setters
     * are called.
     */
    private final Operation operation;
    private RequestParams params;
    private DatabaseSession session;
    private HttpServletRequest request;
    private Exception exception;

    public ExecutionRecord(Operation operation) {
        this.operation = operation;
    }

    public Operation getOperation() { return operation; }
    public RequestParams getParams() { return params; }
    public void setParams(RequestParams params) { this.params = params; }
    public DatabaseSession getSession() { return session; }
    public void setSession(DatabaseSession session) { this.session = session; }
    public HttpServletRequest getRequest() { return request; }
    public void setRequest(HttpServletRequest request) { this.request = request; }
    public Exception getException() { return exception; }
    public void setException(Exception exception) { this.exception = exception; }
}
