/*
 * The four HTTP verbs a request can be made with.
 */
package cz.jaldenix.lovcivrcholu.model.enums

enum class RequestMethod { GET, POST, PUT, DELETE }
