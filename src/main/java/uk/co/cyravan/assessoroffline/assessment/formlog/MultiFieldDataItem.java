/*
 * A serializable key/value pair whose equals and hashCode both cover key and value, with nulls
 * allowed. Equal items therefore hash alike and behave correctly in sets and as map keys. Anything
 * that displays it through toString shows only the value.
 */
package uk.co.cyravan.assessoroffline.assessment.formlog;

import java.io.Serializable;

/**
 * Key/value pair of a multiple choice form field. Equal by key and value; shown by its value.
 */
public class MultiFieldDataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String key;
    public String value;

    public MultiFieldDataItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: key "a" (hash 97) with a null value gives 31*1+97=128, then 31*128+0=3968.
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass comparison means an instance of a subclass is never equal to an instance of
        // this class.
        if (obj == null || getClass() != obj.getClass())
            return false;
        MultiFieldDataItem other = (MultiFieldDataItem) obj;
        return (key == null ? other.key == null : key.equals(other.key))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public String toString() {
        return value;
    }
}
