/*
 * Holds a person count, an id and a credit amount as a string, read through plain getters.
 */
package mobile.app.wasabee.data;

public class MultilevelData {
    public int persons, id;
    public String credits;

    public MultilevelData(){}

    public int getPersons() {
        return persons;
    }

    public String getCredits() {
        return credits;
    }

    public int getId() {
        return id;
    }
}
