package com.calveria.emf.extras.treeviewer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 1: the tree content given by the *.tree definitions. */
public class TreeContentTest {

    private TreeFixture fixture;

    @AfterEach
    public void dispose() {
        fixture.dispose();
    }

    @Test
    public void showsPackageCategoriesAndClassifiers() {
        fixture = new TreeFixture("shop.ecore");
        assertEquals("Package shop[Classes[Customer, Order], Data types[Money]]", fixture.shown());
    }
}
