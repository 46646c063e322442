package com.altarel.IMP.ui.viewcontroller.sectioning;

import java.util.Date;

/**
 * The <code>Section</code> class represents a media library section item.
 */
public final class Section
{
    private String key;
    private String title;
    private String subtitle;
    private String note;
    private int order;
    private int count;
    /**
     * Held as an Object and cast in getDate, so setDate must receive a Date or null. Any other
     * type makes getDate throw ClassCastException.
     */
    private Object date;
    private int startIndex;

    /**
     * Returns the item count of this section.
     *
     * @return  the item count
     */
    public int getCount() {
        return count;
    }

    /**
     * Returns the sort order of this section.
     *
     * @return  the sort order
     */
    public int getOrder() {
        return order;
    }

    /**
     * {@link Object#equals}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Section) {
            // Equality and hashCode depend only on the key, so sections with the same key are
            // equal even when their titles or counts differ.
            return ((Section)obj).getKey().equals(getKey());
        }

        return false;
    }

    /**
     * Returns the title of this section.
     *
     * @return  the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * {@link Object#hashCode()}
     */
    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * {@link Object#toString()}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, title "A", an empty subtitle, order 2 and count 5 give "[A | ] (2: 5)".
        sb.append('[').append(title).append(" | ").append(subtitle).append("] (");
        sb.append(order).append(": ").append(count).append(")");
        return sb.toString();
    }

    /**
     * Constructs a new <code>Section</code> instance.
     *
     * @param  order  the sort order of the section
     * @param  title  the section title
     * @param  key    the section key
     */
    Section(int order, String title, String key) {
        this.order = order;
        // After construction, title, subtitle and key are never null. Note stays null until
        // setNote is called.
        this.title = (title == null) ? "": title;
        this.subtitle = "";
        this.key = (key == null) ? "" : key;
    }

    /**
     * Sets the sort order of the section.
     *
     * @param  order  the sort order of the section
     */
    void setOrder(int order) {
        this.order = order;
    }

    /**
     * Sets the subtitle of the section.
     *
     * @param subtitle  the subtitle of the section
     */
    void setSubtitle(String subtitle) {
        this.subtitle = (subtitle == null) ? "" : subtitle;
    }

    /**
     * Sets the title of the section.
     *
     * @param title  the title of the section
     */
    void setTitle(String title) {
        this.title = (title == null) ? "" : title;
    }

    /**
     * Returns the subtitle of this section.
     *
     * @return  the subtitle
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Sets the item count of the section.
     *
     * @param count  the item count of the section
     */
    void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns the note for this section.
     *
     * @return  the note
     */
    public String getNote() {
        return note;
    }

    /**
     * Sets the note associated with this section.
     *
     * @param note  the section note
     */
    void setNote(String note) {
        this.note = (note == null) ? "" : note;
    }

    /**
     * Sets the key for the section.
     *
     * @param key  the key for the section
     */
    void setKey(String key) {
        // Unlike the constructor, this does not map null to "". equals and hashCode dereference
        // the key, so it must not be null.
        this.key = key;
    }

    /**
     * Returns the key for the section.
     *
     * @return  the key for the section
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets the date associated with the section.
     *
     * @return  the section date
     */
    public Date getDate() {
        return (Date)date;
    }

    /**
     * Sets the date for the section.
     *
     * @param  date  the date of the section
     */
    void setDate(Object date) {
        this.date = date;
    }

    /**
     * The position of the section's first entity in the result's entity list.
     */
    public int getStartIndex() {
        return startIndex;
    }

    void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }
}
