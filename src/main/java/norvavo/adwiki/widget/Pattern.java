package norvavo.adwiki.widget;

public class Pattern {

    /**
     * Subject/Observer contract; observers receive a single int, the tag type.
     */
    public interface Subject {

        public void registerObserver(Observer observer);

        public void removeObserver(Observer observer);

        public void notifyObservers();
    }

    public interface Observer {
        public void update(int tagType);
    }

}
