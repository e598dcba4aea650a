package com.zalridex.util.reference;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * General reference wrappers.
 */
public final class ReferenceWrappers {

	/**
	 * An exception thrown when trying to access a reference
	 * which has been cleared or lost.
	 */
	public static final class ReferenceClearedException extends Exception {

		public ReferenceClearedException() {
			super("Reference has been lost or cleared");
		}
	}

	/**
	 * An exception thrown when trying to access a required reference
	 * which is missing.
	 */
	public static final class ReferenceMissingException extends RuntimeException {

		public ReferenceMissingException() {
			super("Reference is required but not provided");
		}
	}

	public static final class ReferenceKinds {

		/**
		 * Wraps a weak {@link java.lang.ref.Reference} to an object.
		 */
		static class WeakRef<Type> extends ReferenceBase<Type> {

			protected WeakRef(Type value, boolean required) {
				super(value, required);
			}

			@Override
			protected final Reference<Type> createReference(Type value) {
				// The referent can be collected once nothing else holds it strongly. After that,
				// get reports it as cleared or returns null.
				return new WeakReference<Type>(value);
			}
		}

		/**
		 * Wraps an object so that clients must query its validity.
		 */
		public static class OptionalReference<Type> extends WeakRef<Type> {

			public OptionalReference(Type value) {
				super(value, false);
			}

			@Override
			public final Type get() {
				// Never throws: a cleared or never-set value reads as null.
				return super.getOrNull();
			}
		}

		/**
		 * Wraps an object which must be provided on creation.
		 */
		public static class RequiredReference<Type> extends WeakRef<Type> {

			/**
			 * A null value throws the unchecked ReferenceMissingException at construction.
			 */
			public RequiredReference(Type value) {
				super(value, true);
			}

			@Override
			public final Type get() throws ReferenceClearedException {
				return super.getOrThrow();
			}
		}
	}

	/**
	 * Base class for reference wrappers.
	 */
	abstract static class ReferenceBase<Type> {

		private final Reference<Type> reference;
		protected final boolean hasValue;

		/**
		 * Creates a new instance of the reference.
		 *
		 * @param value the object to be referenced.
		 * @param required true if the provided value must be non-null.
		 */
		protected ReferenceBase(Type value, boolean required) {
			// This runs from the base constructor before subclass fields are set, so overrides
			// must not rely on them.
			this.reference = createReference(value);
			// A cleared reference to a non-null value makes getOrThrow throw, even in an optional
			// wrapper.
			this.hasValue = value != null;
			if (required && !this.hasValue) {
				throw new ReferenceMissingException();
			}
		}

		/**
		 * Creates the raw reference, whose strength is defined by the subclass.
		 *
		 * @param value the object to be referenced.
		 * @return the raw reference.
		 */
		protected abstract Reference<Type> createReference(Type value);

		/**
		 * Clears the reference.
		 */
		public void clear() {
			// After clear, get on a wrapper created with a value throws ReferenceClearedException,
			// while getOrNull returns null.
			this.reference.clear();
		}

		/**
		 * Retrieves the referenced object.
		 *
		 * @return the value whose reference is wrapped here.
		 * @throws ReferenceClearedException if the value has been lost or cleared.
		 */
		public Type get() throws ReferenceClearedException {
			return this.getOrThrow();
		}

		/**
		 * Retrieves the referenced object or throws an exception,
		 * depending on whether the object is required.
		 *
		 * @return the value whose reference is wrapped here.
		 * @throws ReferenceClearedException if the value has been lost or cleared.
		 */
		protected final Type getOrThrow() throws ReferenceClearedException {
			// The strong reference is taken once, so the value cannot disappear between the check
			// and the return.
			Type strongRef = this.reference.get();
			if (strongRef != null) {
				return strongRef;
			}
			if (this.hasValue) {
				throw new ReferenceClearedException();
			}
			return null;
		}

		/**
		 * Retrieves the referenced object, or null if it has been lost or cleared.
		 *
		 * @return the value whose reference is wrapped here.
		 */
		protected final Type getOrNull() {
			try {
				return getOrThrow();
			} catch (ReferenceClearedException ex) {
			}
			// Reached only when the exception above was swallowed.
			return null;
		}
	}
}
