package satis.parameter;

import java.io.Serializable;

/**
 * One entry of a list parameter: the option number (value) and its text (name). Equality and hash
 * use the number only, so the same option in another language matches.
 */
public class Option implements Serializable {
    private String name;
    private Integer value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Option other = (Option) obj;
        return value == null ? other.value == null : value.equals(other.value);
    }
}
