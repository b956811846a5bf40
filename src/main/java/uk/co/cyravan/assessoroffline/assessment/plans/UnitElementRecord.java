/*
 * Holds one unit or element record: an ID, a display ID, a local ID, a title, an outcomes string
 * and a type flag. Identity rests on ID alone. equals and hashCode both ignore every other field,
 * so two records with the same ID count as the same entry in sets and maps even when their titles
 * or types differ.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

public class UnitElementRecord {

    private String ID;
    private String displayID;
    private String localID;
    private String title;
    private String unitOutcomes;
    private Integer type;

    /**
     * These are the values meant for type, but setType accepts any Integer, so nothing limits the
     * field to them.
     */
    public static final int UNIT = 0;
    public static final int ELEMENT = 1;

    /**
     * displayID and localID are not set here and stay null until their setters are called.
     */
    public UnitElementRecord(String anID, String aTitle, Integer aUnitType, String aUnitOutcomes)
    {
        this.setID(anID);
        this.setTitle(aTitle);
        this.setType(aUnitType);
        this.setOutcomes(aUnitOutcomes);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null ID gives 31 * 1 + 0 = 31, so all records with a null ID share one hash, which
        // matches equals treating two null IDs as equal.
        result = prime * result + ((ID == null) ? 0 : ID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so an instance of a subclass never equals a plain
        // UnitElementRecord.
        if (getClass() != obj.getClass())
            return false;
        UnitElementRecord other = (UnitElementRecord) obj;
        if (ID == null) {
            if (other.ID != null)
                return false;
        } else if (!ID.equals(other.ID))
            return false;
        return true;
    }

    public String getID() {
        return ID;
    }

    /**
     * Changing the ID of a record already held in a hashed collection changes its hash, and the
     * collection may then fail to find it.
     */
    public void setID(String iD) {
        this.ID = iD;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOutcomes() {
        return unitOutcomes;
    }

    public void setOutcomes(String outcome) {
        this.unitOutcomes = outcome;
    }

    public Integer getType()
    {
        return this.type;
    }

    public void setType(Integer aUnitorElement)
    {
        this.type = aUnitorElement;
    }

    public String getDisplayID() {
        return displayID;
    }

    public void setDisplayID(String displayID) {
        this.displayID = displayID;
    }

    public String getLocalID() {
        return localID;
    }

    public void setLocalID(String localID) {
        this.localID = localID;
    }

}
