/*
 * Wraps a response so that whatever an included page or remote answer writes stays in memory: the
 * writer fills a StringWriter and the output stream fills a byte buffer. getContent joins the two,
 * text first and then the bytes decoded with the response's character encoding, while header calls
 * are swallowed.
 */
package com.calvalia.melos.web.contain;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Collects what an included page or a remote answer writes, instead of the wrapped response. Its
 * headers are dropped, so they never reach the outer page's response.
 */
public class ContainResponseWrapper extends HttpServletResponseWrapper {

    private final StringWriter stringWriter = new StringWriter();
    private final PrintWriter writer = new PrintWriter(stringWriter);
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Reports itself always ready and ignores listeners, because each write goes straight into the
     * in-memory buffer and cannot block.
     */
    private final ServletOutputStream outputStream = new ServletOutputStream() {

        @Override
        public void write(int b) {
            bytes.write(b);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }
    };

    public ContainResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public PrintWriter getWriter() {
        return writer;
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void flushBuffer() {
        // Only the in-memory writer is flushed; nothing is pushed to the wrapped response.
        writer.flush();
    }

    @Override
    public void addHeader(String name, String value) {
    }

    @Override
    public void setHeader(String name, String value) {
    }

    public String getContent() throws UnsupportedEncodingException {
        writer.flush();
        // Writer text always comes before stream bytes, whatever order they were written in. An
        // unknown encoding name throws UnsupportedEncodingException.
        return stringWriter.toString() + bytes.toString(getCharacterEncoding());
    }
}
