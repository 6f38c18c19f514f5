package net.brilazo.yottaservices.enums;

/**
 * Question types by the id the server sends in questionTypeId. Every id is distinct.
 */
public enum QuestionTypes {
    TEXT(1),
    MULTI_LINE_TEXT(2),
    MULTIPLE_CHOICE(3),
    CHECK_BOXES(4),
    SPINNER(5),
    SCALE(6),
    DATE(7),
    TIME(8),
    TEMPERATURE_GRID(9),
    SIGNATURE(10),
    IMAGE(11),
    TABLE_VIEW(12),
    STATIC(13),
    MULTI_TEXT(14),
    RATING(15),
    ATTACHMENTS(16),
    GEO_LOCATION(17),
    LABEL(18);

    private final int mQuestionTypeId;

    QuestionTypes(int questionTypeId) {
        mQuestionTypeId = questionTypeId;
    }

    public int getQuestionTypeId() {
        return mQuestionTypeId;
    }
}
