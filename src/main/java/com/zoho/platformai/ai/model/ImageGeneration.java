/*
 * Image result: the creation time plus the list of generated images.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

public interface ImageGeneration {
    long getCreated_time();

    List<Image> getData();
}
