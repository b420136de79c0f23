package com.valdador.pwfl.web.dto.support;

import com.valdador.pwfl.form.stereotype.Setter;

import java.util.ArrayList;
import java.util.List;

import lombok.Generated;

import org.springframework.util.Assert;

@Setter
public class ComboBoxListResult {

    private List<ComboBoxListEntry> records = new ArrayList<>();

    public ComboBoxListResult() {
    }

    public void addEntry(String name, Object value) {
        this.addEntry(new ComboBoxListEntry(name, value));
    }

    public void addEntry(ComboBoxListEntry entry) {
        Assert.notNull(entry, "Entry must not be null");
        this.records.add(entry);
    }

    @Generated
    public List<ComboBoxListEntry> getRecords() {
        return this.records;
    }

    @Setter
    public static class ComboBoxListEntry {

        private String name;
        private Object value;

        public ComboBoxListEntry() {
        }

        public ComboBoxListEntry(String name, Object value) {
            Assert.hasText(name, "Entry name must not be null");
            this.name = name;
            this.value = value;
        }

        @Generated
        public String getName() {
            return this.name;
        }

        @Generated
        public Object getValue() {
            return this.value;
        }
    }

}
