/*
 * The mutable holder behind TextGeneration: reply parsers create one, fill it through the setters
 * and return it as the read-only interface. The getters return the fields as they are, so getData
 * gives the caller the live list, and setData swaps in the given list without copying it.
 */
package com.zoho.platformai.ai.model;

import java.util.ArrayList;
import java.util.List;

public class TextGenerationImpl implements TextGeneration {

    private String id;
    private String object;
    private String model;
    private long createdTime;
    private Usage usage;
    /**
     * Starts empty, so a generation whose parser never calls setData still returns a list instead
     * of null.
     */
    private List<Text> data = new ArrayList<>();
    private boolean stream;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    @Override
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public long getCreated_time() {
        return createdTime;
    }

    public void setCreated_time(long createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public Usage getUsage() {
        return usage;
    }

    public void setUsage(Usage usage) {
        this.usage = usage;
    }

    @Override
    public List<Text> getData() {
        return data;
    }

    public void setData(List<Text> data) {
        this.data = data;
    }

    @Override
    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }
}
