package com.zaltalia.videodownloader.downloader.database.adblock;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import java.io.Serializable;
import java.util.List;

/**
 * One network rule of the filter list. A URL matches when its host is startsWithDomain or a
 * subdomain of it, it begins with startsWith, and it holds every contains part in order (the last
 * one at its end when endsWithLast). Serializable so the deprecated AdBlocker can hold these.
 * Final, so Kotlin declares AdFilterDao.insertAll(List<AdFilter>) without a wildcard.
 */
@Entity
@TypeConverters(Converters.class)
public final class AdFilter implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public int uid;

    @ColumnInfo(name = "filter_str")
    public String filterStr;

    @ColumnInfo(name = "starts_with")
    public String startsWith;

    @ColumnInfo(name = "start_with_domain")
    public String startsWithDomain;

    @ColumnInfo(name = "contains")
    public List<String> contains;

    @ColumnInfo(name = "ends_with_last")
    public boolean endsWithLast;

    @ColumnInfo(name = "is_exception")
    public boolean isException;

    // Hosts the rule is limited to ($domain=a), and hosts it skips ($domain=~b).
    @ColumnInfo(name = "domains")
    public List<String> domains;

    @ColumnInfo(name = "excluded_domains")
    public List<String> excDomains;
}
