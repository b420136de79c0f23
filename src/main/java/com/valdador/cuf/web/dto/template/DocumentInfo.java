/*
 * Carries a document id and exposes it Base64-encoded: the id's decimal text is turned into UTF-8
 * bytes, encoded with Commons Codec and read back as a string, so an id of 42 encodes the text
 * "42"; a null id gives null.
 */
package com.valdador.cuf.web.dto.template;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class DocumentInfo {

    private Long docId;

    public Long getId() {
        return docId;
    }

    public void setId(Long id) {
        this.docId = id;
    }

    public String getEncodedId() {
        if (docId != null) {
            return encodeStringBase64(docId.toString());
        } else {
            return null;
        }
    }

    private String encodeStringBase64(String value) {
        try {
            byte[] utf8 = value.getBytes("UTF8");
            return new String(new Base64().encode(utf8), "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
