/*
 * Categories a message can carry, from plain text to diagnostic data.
 */
package cz.jaldenix.lovcivrcholu.model.enums

enum class MessageType {
    TEXT, APPROVAL, PROPOSAL, WRONG_DATA, MISSING_DATA, SYSTEM_ERROR, COMPLAINS, DIAGNOSTIC_DATA
}
