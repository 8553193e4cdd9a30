/*
 * Lists the media sources as enum constants from SOURCE_POWEROFF to SOURCE_MAX, whose ordinal
 * values follow this declaration order, so inserting or reordering constants changes them.
 */
package app.source;

public enum Source {
   SOURCE_POWEROFF,
   SOURCE_RADIO,
   SOURCE_DISC,
   SOURCE_USB,
   SOURCE_RUSB,
   SOURCE_CARD,
   SOURCE_AUX,
   SOURCE_FAUX,
   SOURCE_NAVI,
   SOURCE_CAM,
   SOURCE_FCAM,
   SOURCE_DIAL,
   SOURCE_TV,
   SOURCE_IPOD,
   SOURCE_VIDEO,
   SOURCE_AUDIO,
   SOURCE_PICTURE,
   SOURCE_DVR,
   SOURCE_CAN_VIDEO,
   SOURCE_CAN_AUDIO,
   SOURCE_PHONELINK,
   SOURCE_V6DISC,
   SOURCE_THIRDPARTY,
   SOURCE_TRANSITION,
   SOURCE_NONE,
   SOURCE_SYNC,
   SOURCE_DAB,
   SOURCE_CAR_PLAY,
   SOURCE_USB_DVD,
   SOURCE_MAX;
}
