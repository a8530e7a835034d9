/*
 * Downloadable result made of a file name, a content type and the text content.
 */
package io.norveto.auditlog.publishers.api;

public record MessageAtIndex(String fileName, String contentType, String content) {
}
