/*
 * States an offline map can be in around downloading and updating.
 */
package cz.jaldenix.lovcivrcholu.model.enums

enum class OfflineMapStatus { DOWNLOADED, TO_DOWNLOAD, TO_UPDATE, DOWNLOADING }
