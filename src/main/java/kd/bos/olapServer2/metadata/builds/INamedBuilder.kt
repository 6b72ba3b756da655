package kd.bos.olapServer2.metadata.builds

/**
 * A builder that collections find by its name.
 */
interface INamedBuilder {
    var name: String
}
