/*
 * Holds one feed article's fields as plain strings, with a per-object saved flag and a separate
 * opened mark kept in shared preferences. The raw publication date is parsed on demand by trying
 * several feed date patterns in turn; the result serves both display formatting and sorting. The
 * static read-mark methods work on keys alone and need no instance.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One article of a news feed, as FeedHandler reads it. The title holds the article's id or guid,
 * the key of its read state; the description holds the headline, the clean description the body
 * (HTML), the summary the image URL, the link the author, and the display title the article's web
 * address. Articles sort by publication date, oldest first.
 */
public class ArticleItem implements Serializable, Comparable<ArticleItem> {

    /**
     * Both static methods use this same preferences file, so a mark written through the
     * application context is seen by a read through any other context.
     */
    private static final String READ_PREFS = "ArticleReadState";
    /**
     * Tried in order and the first that parses wins; parse need not consume the whole text, so the
     * date-only pattern sits last, where it cannot cut the time off a full timestamp.
     */
    private static final String[] DATE_PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd",
    };

    private String title;
    private String description;
    private String cleanDescription;
    private String summary;
    private String link;
    private String customTitle;
    private String pubDate;
    private boolean read;

    public ArticleItem() {
    }

    /**
     * Whether the article with this key has been opened.
     */
    public static boolean isMarkedRead(Context context, String key) {
        return context.getSharedPreferences(READ_PREFS, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Marks the article with this key as opened, or clears the mark when unmark is set.
     */
    public static void setMarkedRead(String key, boolean unmark) {
        // The application context lets callers mark an article without holding a context of their
        // own.
        SharedPreferences.Editor editor = AppContextProvider.getAppContext()
                .getSharedPreferences(READ_PREFS, Context.MODE_PRIVATE).edit();
        if (unmark) {
            // Removing the key leaves the same result as storing false, because isMarkedRead
            // defaults to false.
            editor.remove(key);
        } else {
            editor.putBoolean(key, true);
        }
        // apply saves in the background, but later reads in this process see the change at once.
        editor.apply();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCleanDescription() {
        return cleanDescription;
    }

    public void setCleanDescription(String cleanDescription) {
        this.cleanDescription = cleanDescription;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDisplayTitle() {
        return customTitle;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * The publication date in the device's date and time format, or as the feed gave it when it
     * is in none of the feed date formats; "" without a date.
     */
    public String getPubDateFormatted() {
        Date date = parsePubDate();
        if (date == null) {
            // A date no pattern accepts is shown exactly as the feed wrote it, untrimmed.
            return pubDate == null ? "" : pubDate;
        }
        // Medium date with short time, in the device's default locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /**
     * Whether the article is saved in the feed's list.
     */
    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Articles without a readable date come first.
     */
    @Override
    public int compareTo(ArticleItem other) {
        // Both dates are parsed again on every comparison, so a sort parses each article many
        // times.
        Date mine = parsePubDate();
        Date theirs = other.parsePubDate();
        if (mine == null) {
            // Two dateless articles compare equal; a dateless one against a dated one gives -1.
            return theirs == null ? 0 : -1;
        }
        return theirs == null ? 1 : mine.compareTo(theirs);
    }

    private Date parsePubDate() {
        if (pubDate == null) {
            return null;
        }
        // Parsing starts at the first character, so leading whitespace would make every pattern
        // fail.
        String text = pubDate.trim();
        for (String pattern : DATE_PATTERNS) {
            try {
                // Locale.US keeps English day and month names parsable whatever the device
                // language is.
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        // No pattern matched, so callers treat the article as having no date.
        return null;
    }
}
