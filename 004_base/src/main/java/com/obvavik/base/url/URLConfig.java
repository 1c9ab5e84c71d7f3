package com.obvavik.base.url;

/**
 * The configuration of a URL type, read from the <code>url-config.xml</code> files of a template.
 */
public final class URLConfig {
}
