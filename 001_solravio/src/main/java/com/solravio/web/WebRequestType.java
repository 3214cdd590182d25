package com.solravio.web;

import java.io.File;
import java.io.IOException;

/**
 * A request that carries uploaded files (a multipart form post).
 */
public interface WebRequestType {
    File getUploadedFile(String name) throws IOException;
}
