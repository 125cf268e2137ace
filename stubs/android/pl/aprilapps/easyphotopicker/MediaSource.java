// Stand-in for the EasyImage picker library's image source (not served): where a picked image came from.
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
    DOCUMENTS
}
