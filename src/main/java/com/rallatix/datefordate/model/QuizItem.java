/*
 * Fixed catalogue of twenty two-choice quiz questions. Each entry has a title, left and right
 * answer labels and a key string. Status describes how a question is shown: with only the user's
 * own answer, while the user picks it, or compared with another person's answer along with that
 * person's gender. Status values are immutable and come only from its three factory methods.
 */
package com.rallatix.datefordate.model;

public class QuizItem {

    public static class Status {
        public enum Selected {LEFT, RIGHT, NONE}
        public enum Gender {HIS, HERS, NONE}
        public enum displayType {MINE, SELECTMINE, COMPARE}

        public final displayType type;
        public final Gender otherGender;
        public final Selected myChoice;
        public final Selected otherChoice;

        /**
         * The constructor is private, so the factories below are the only way to get a valid
         * combination of fields.
         */
        private Status(displayType type, Gender otherGender, Selected myChoice, Selected otherChoice) {
            this.type = type;
            this.otherGender = otherGender;
            this.myChoice = myChoice;
            this.otherChoice = otherChoice;
        }

        /**
         * In MINE and SELECTMINE, the other person's gender and choice are always NONE.
         */
        public static Status myStatus(Selected side) {
            return new Status(displayType.MINE, Gender.NONE, side, Selected.NONE);
        }

        public static Status mySelection(Selected side) {
            return new Status(displayType.SELECTMINE, Gender.NONE, side, Selected.NONE);
        }

        /**
         * The choice passed as his is stored as otherChoice, and gender is stored as otherGender.
         */
        public static Status compareStatus(Gender gender, Selected mine, Selected his) {
            return new Status(displayType.COMPARE, gender, mine, his);
        }

    }

    public final String title;
    public final String leftTitle;
    public final String rightTitle;
    public final String jsonKey;

    public QuizItem(String title, String leftTitle, String rightTitle, String jsonKey) {
        this.title = title;
        this.leftTitle = leftTitle;
        this.rightTitle = rightTitle;
        this.jsonKey = jsonKey;
    }

    /**
     * The twenty entries have distinct jsonKey values.
     */
    public static final QuizItem[] titles = {
            new QuizItem("Pets", "Cat person", "Dog person", "cat_dog"),
            new QuizItem("My flock", "Early Birds", "Night Owls", "bird"),
            new QuizItem("Kickstarts my day", "Coffee", "Tea", "coffee_tea"),
            new QuizItem("My style", "No risk no fun", "To much to lose", "my_style"),
            new QuizItem("In my fridge", "Meat", "Tofu", "food"),
            new QuizItem("Career", "I've got a boss", "I'm the boss", "career"),
            new QuizItem("The mighty one", "Pen", "Sword", "pen_sword"),
            new QuizItem("Postcard to a friend", "Instagram", "Post office", "postcard"),
            new QuizItem("Business meeting", "Conference Room", "Cafe", "business_meeting"),
            new QuizItem("I'm a", "Mac", "PC", "mac_pc"),
            new QuizItem("Music", "Playlist programmer", "Radio is OK", "music"),
            new QuizItem("Phones are for", "Texting", "Talking", "calling_texting"),
            new QuizItem("Spring break", "Roadtrip", "Hilton", "spring_break"),
            new QuizItem("After a long day", "I read", "I watch", "read_watch"),
            new QuizItem("I'm hungry", "I cook", "Order in", "cooking"),
            new QuizItem("I party", "Every Night", "On my birthday", "party"),
            new QuizItem("Going Out", "On the guest list", "There ain't no list", "going_out"),
            new QuizItem("Best time ever", "Talk all night", "Dance all night", "best_time"),
            new QuizItem("In between the sheets", "Rough", "Smooth", "sheets"),
            new QuizItem("My life is", "Online", "Offline", "my_life")
    };
}
