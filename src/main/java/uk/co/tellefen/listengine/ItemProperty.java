/*
 * Holds a named property's value, its order and a code for where it came from. Equality and
 * hashCode use only the name and the order, so two properties with the same name and order count
 * as equal in sets and maps even when their values or sources differ. describeSource turns the
 * source code into a label.
 */
package uk.co.tellefen.listengine;

public class ItemProperty {
    private String name;
    private int order;
    private String value;
    private int sourceType = 0; // 0 = user content, 1 = Module property, 2 = Screen property, 3 = App property, 4 = insert

    ItemProperty(String name, int order, int sourceType, String value) {
        // Fields start as empty strings, but the setters below then store the arguments as given,
        // including null.
        this.name = "";
        this.value = "";
        setName(name);
        setOrder(order);
        setSourceType(sourceType);
        setValue(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSourceType(int sourceType) {this.sourceType = sourceType;}

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + order;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ItemProperty other = (ItemProperty) obj;
        // Two properties with null names count as having the same name.
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (order != other.order)
            return false;
        return true;
    }

    /**
     * Codes 0 to 4 each map to a label; any other code, such as 7, gives an empty string.
     */
    String describeSource() {
        String source = "";
        switch (sourceType) {
            case 0:
                source = "User content:";
                break;
            case 1:
                source = "Module property:";
                break;
            case 2:
                source = "Screen property:";
                break;
            case 3:
                source = "App property:";
                break;
            case 4:
                source = "Article module insert:";
                break;
        }
        return source;
    }
}
