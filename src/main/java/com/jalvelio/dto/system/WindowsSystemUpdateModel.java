/*
 * Binds one update-history row from PowerShell JSON into three final strings and serialises them
 * back under the same keys; equality and hashing cover all three.
 */
package com.jalvelio.dto.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One entry of the Windows Update history (Get-WuaHistory): the update title, its date and the
 * result of the operation; other properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WindowsSystemUpdateModel {

    private final String title;
    /**
     * Kept as the raw text from JSON, not parsed into a time type, so entries compare only as
     * strings.
     */
    private final String date;
    /**
     * Free text with no mapping to a fixed set of outcomes.
     */
    private final String result;

    /**
     * Each key is optional; a missing Title, Date or Result leaves that field null rather than
     * failing.
     */
    @JsonCreator
    public WindowsSystemUpdateModel(
            @JsonProperty("Title") String title,
            @JsonProperty("Date") String date,
            @JsonProperty("Result") String result) {
        this.title = title;
        this.date = date;
        this.result = result;
    }

    @JsonProperty("Title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("Date")
    public String getDate() {
        return date;
    }

    @JsonProperty("Result")
    public String getResult() {
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WindowsSystemUpdateModel that = (WindowsSystemUpdateModel) o;
        return Objects.equals(title, that.title)
                && Objects.equals(date, that.date)
                && Objects.equals(result, that.result);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, date, result);
    }

    @Override
    public String toString() {
        return "WindowsSystemUpdateModel{" + "title='" + title + "'" + ", " + "date='" + date + "'" + ", " + "result='" + result + "'" + "}";
    }
}
