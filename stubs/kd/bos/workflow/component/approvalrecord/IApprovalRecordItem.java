/* Stand-in for the Cosmic platform (kd.bos): one item of a bill's approval record, as the approval record shows it. */
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    /** The id of the bill. */
    String getBusinessKey();

    /** The approver's message. */
    String getMessage();

    /** When it was given, yyyy-MM-dd HH:mm:ss. */
    String getTime();
}
