/*
 * Plain holder for the catalogue data of one book that can be downloaded: title, author,
 * publication details, cover and file URLs, size and version. All values come from the single
 * constructor, which also derives month from date. toString joins every field with commas for
 * logging.
 */
package com.valrovo.reader.engine.database;

public final class OfflineBook {
    public int version;
    public String title, author, coverUrl, url, fileName, size;
    public String subject;
    public String category;
    public String edition;
    public String translator;
    public String narrator;
    public String month;
    /**
     * date is expected in a year-month-day form, because month is cut out of it.
     */
    public String date, publisher, subtitle, language, description;

    public OfflineBook(String fileName, String title, String author, String date, String publisher, String subject, String category, String edition, String translator, String coverUrl, String subtitle, String narrator, String url, String description, String language, String size, int version) {
        this.fileName = fileName;
        this.subtitle = subtitle;
        this.narrator = narrator;
        this.url = url;
        this.title = title;
        this.coverUrl = coverUrl;
        this.description = description;
        this.date = date;
        this.subject = subject;
        this.author = author;
        this.publisher = publisher;
        this.category = category;
        this.edition = edition;
        this.translator = translator;
        this.language = language;
        // Extracts the two characters between the first and second dash of a date such as
        // 2019-07-15, giving "07"; text not matching the pattern is kept whole, and a null date
        // throws.
        this.month = date.replaceAll("\\d+-(..)-.*", "$1");
        this.size = size;
        this.version = version;
    }

    @Override
    public final String toString() {
        // month is printed before size even though it is not a constructor argument, so the
        // derived value can be checked against date.
        return "[OfflineBook] " + fileName + ", " +
                title + ", " +
                author + ", " +
                date + ", " +
                publisher + ", " +
                subject + ", " +
                category + ", " +
                edition + ", " +
                translator + ", " +
                coverUrl + ", " +
                subtitle + ", " +
                narrator + ", " +
                url + ", " +
                description + ", " +
                language + ", " +
                month + ", " +
                size + " version: " + version;
    }

}
