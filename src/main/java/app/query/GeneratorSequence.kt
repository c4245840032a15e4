package app.query

/** A sequence whose values come from SequenceIterator, each made by nextFunction from the last. */
class GeneratorSequence<T>(@JvmField val nextFunction: (T) -> T?) : Sequence<T> {
    override fun iterator(): Iterator<T> = SequenceIterator(this)
}
