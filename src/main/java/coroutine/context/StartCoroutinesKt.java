/*
 * Starts a coroutine in three steps: it creates one from the operation, receiver and completion,
 * wraps it through interception, and resumes it.
 */
package coroutine.context;

import rememberQuery.Result;

import rememberQuery.Unit;

import app.util.func.Operation;

import intrinsics.CoroutineIntrinsics;

import runtime.Intrinsics;

public abstract class StartCoroutinesKt {

    public static final void startCoroutine(Operation operation, Object receiver, Continuation completion) {
        Intrinsics.checkNotNullParameter(operation, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        Continuation createCoroutineUnintercepted = CoroutineIntrinsics.create(operation, receiver, completion);
        Continuation intercepted = CoroutineIntrinsics.intercept(createCoroutineUnintercepted);
        Result.Companion companion = Result.Companion;
        Object result = Result.success(Unit.INSTANCE);
        // Resuming with a successful Unit result begins execution; the coroutine's final outcome
        // is delivered to completion.
        intercepted.resumeWith(result);
    }
}
