/*
 * Records a document for an account: its status, creation and signing dates, file path, and the
 * signer's names and phone. PodpislonDocumentId is an Integer, so it can be null, while the int
 * fields default to 0.
 */
package com.example.securonapp.classes;

public class PodpislonDocument {
    public int Id;
    public String Account;
    public int Status;
    public String DateCreated;
    public String DateSigned;
    public Integer PodpislonDocumentId;
    public String PathToFile;
    public String FirstName;
    public String SecondName;
    public String LastName;
    public String PhoneNumber;
}
