// Stand-in for the vendor platform's frequency manager service interface (not in AOSP): only the
// call that the UPSM dialog makes.
package android.os;

interface ICustomFrequencyManager {
    int getStandbyTimeInUltraPowerSavingMode();
}
