/*
 * Groups the callback interfaces and value types passed between the game and this code; every
 * callback receives either a primitive or a JSON string. NativeData is the event record that
 * becomes that JSON. EventResultData wraps one record to read it back and returns null fields,
 * instead of failing, when it was built empty.
 */
package com.veldanix.promotion;

/**
 * The callbacks through which the Unity game receives results, and the values they carry.
 */
public class Unity3d {

    /**
     * Used for notifications that carry no data, such as the interstitial closing.
     */
    public interface SimpleCallback {
        void OnCallback();
    }

    public interface IntResultCallback {
        void OnResult(int result);
    }

    public interface BoolResultCallback {
        void OnResult(boolean result);
    }

    public interface EventResultCallback {
        void OnResult(String json);

        /**
         * One promotion event as the game receives it; Gson writes the fields as the JSON's keys.
         */
        class NativeData {
            public String EventType;
            public String AdidValue;
            public String SourceValue;
            public String DestinationValue;
            public String ImageValue;
            public String DateValue;
            public String DestinationStoreId;
            public String AdFormat;
            public String AfId;

            /**
             * All the arguments are strings passed by position, so callers must keep this order.
             * InterstitialActivity, for example, passes the bundle for both destination fields.
             */
            public NativeData(String eventType, String adidValue, String sourceValue, String destinationValue, String imageValue,
                              String dateValue, String destinationStoreId, String adFormat, String afId) {
                EventType = eventType;
                AdidValue = adidValue;
                SourceValue = sourceValue;
                DestinationValue = destinationValue;
                ImageValue = imageValue;
                DateValue = dateValue;
                DestinationStoreId = destinationStoreId;
                AdFormat = adFormat;
                AfId = afId;
            }
        }

        class EventResultData {
            /**
             * Starts as an all-null record, so the getters of an empty wrapper return null instead
             * of throwing.
             */
            private NativeData data = new NativeData(null, null, null, null, null, null, null, null, null);

            public EventResultData() {
            }

            public EventResultData(NativeData _data) {
                data = _data;
            }

            public String GetAfId() { return data.AfId; }
            public String GetSourceValue() { return data.SourceValue; }
            public String GetAdIdValue() { return data.AdidValue; }
            public String GetDateValue() { return data.DateValue; }
            public String GetDestinationValue() { return data.DestinationValue; }
            public String GetImageValue() { return data.ImageValue; }
            public String GetDestinationStoreId() { return data.DestinationStoreId; }
            /**
             * The stored name must match an EventType constant exactly, because valueOf throws
             * IllegalArgumentException for anything else. Only a null name gives null.
             */
            public EventType GetEventType() { return data.EventType == null ? null : EventType.valueOf(data.EventType); }
        }
    }

    public enum PromotionResultEnum {
        PROMOTION_LOADED(0),
        PROMOTION_FAILED_UNDEFINED_ERROR(1),
        __PROMOTION_GDPR_ACCEPTED(2),
        __PROMOTION_GDPR_REFUSED(3);

        private final int value;

        PromotionResultEnum(int _value) { value = _value; }

        public int GetValue() { return value; }
    }

    /**
     * The constant names are written into event JSON as text and read back with valueOf, so
     * renaming a constant changes that format.
     */
    public enum EventType {
        ClickSquare,
        ImpressionSquare,
        ClickInterstitial,
        ImpressionInterstitial
    }
}
