// Declares Android's Bundle as a parcelable for the billing service stand-in's aidl.
package android.os; parcelable Bundle;
