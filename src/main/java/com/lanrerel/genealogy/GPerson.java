/*
 * Models a genealogy person on PersonImpl with GTag tags, adding name, place, occupation, religion
 * and education fields whose setters lock on the object. Birth and death dates are not stored
 * here: they map onto the inherited begin and end times, while two separate flags record whether
 * each date is exact. The nested Header pairs an id with a property map, which
 * GPersonStore.createHeaderStore fills from the persons columns minus the image.
 */
package com.lanrerel.genealogy;

import com.lanrerel.crm.PersonImpl;
import com.lanrerel.db.EntryHeader;
import com.lanrerel.util.Strings;

import java.util.Date;
import java.util.Map;

public class GPerson extends PersonImpl<GTag> {
    /**
     * View of a person typed to GPerson, built from an id and a String-keyed property map rather
     * than from a full entry.
     */
    public static class Header extends EntryHeader<GPerson> {
        private static final long serialVersionUID = 2492140767765146108L;

        public Header(Object id, Map<String, ?> properties) {
            super(GPerson.class, id, properties);
        }
    }

    private static final long serialVersionUID = -533777860839727265L;

    private String sortingTitle;
    private String maidenName;
    /**
     * The exactness flags are kept apart from the dates; GPersonStore maps them to the
     * birthday_exact and deceased_exact columns.
     */
    private boolean birthdayExact;
    private boolean deceasedDateExact;
    private String birthLocation;
    private String deceasedLocation;
    private String occupation;
    private String religion;
    private String highestEducation;

    public GPerson(Object id) {
        super(id);
    }

    public String getMaidenName() {
        return maidenName;
    }

    public synchronized void setMaidenName(String maidenName) {
        this.maidenName = maidenName;
    }

    @Override
    public synchronized String toString() {
        // Returns the sorting title unless Strings.isEmpty reports it empty, in which case the
        // inherited PersonImpl text is used.
        return Strings.isEmpty(sortingTitle) ? super.toString() : sortingTitle;
    }

    public String getSortingTitle() {
        return sortingTitle;
    }

    public synchronized void setSortingTitle(String title) {
        sortingTitle = title;
    }

    public String getBirthLocation() {
        return birthLocation;
    }

    public synchronized void setBirthLocation(String birthLocation) {
        this.birthLocation = birthLocation;
    }

    public String getDeceasedLocation() {
        return deceasedLocation;
    }

    public synchronized void setDeceasedLocation(String deathLocation) {
        this.deceasedLocation = deathLocation;
    }

    public String getOccupation() {
        return occupation;
    }

    public synchronized void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getHighestEducation() {
        return highestEducation;
    }

    public synchronized void setHighestEducation(String highestEducation) {
        this.highestEducation = highestEducation;
    }

    public String getReligion() {
        return religion;
    }

    public synchronized void setReligion(String religion) {
        this.religion = religion;
    }

    @Override
    public Date getBirthday() {
        return getBeginTime();
    }

    @Override
    public void setBirthday(Date birthday) {
        setBeginTime(birthday);
    }

    /**
     * The deceased date is the inherited end time; GPersonStore reads and writes it through the
     * deceased column.
     */
    public Date getDeceasedDate() {
        return getEndTime();
    }

    public void setDeceasedDate(Date date) {
        setEndTime(date);
    }

    public boolean isBirthdayExact() {
        return birthdayExact;
    }

    public synchronized void setBirthdayExact(boolean birthdayExact) {
        this.birthdayExact = birthdayExact;
    }

    public boolean isDeceasedDateExact() {
        return deceasedDateExact;
    }

    public synchronized void setDeceasedDateExact(boolean deceasedDateExact) {
        this.deceasedDateExact = deceasedDateExact;
    }

    @Override
    public Class<GTag> getTagType() {
        return GTag.class;
    }
}
